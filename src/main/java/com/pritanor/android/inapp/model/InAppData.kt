/*
 * Holds one in-app message as a mutable object tree with a default for every field, so a new
 * instance is complete without further setup. Content holds a Section, the Section holds a list of
 * Components, and each Component holds a list of ComponentProperty entries. Header wraps a single
 * Component, and Attributes pairs a key list with KeyValue entries.
 */
package com.pritanor.android.inapp.model

class InAppData {

    /**
     * campaignId, status and priority are Strings that default to "0", while messageType and
     * position are Ints that default to 0.
     */
    var campaignId = "0"
    var messageType = 0
    var title: String = ""
    var message: String = ""
    var status: String = "0"
    var imageUrl: String = ""
    /**
     * deepLink is the only nullable field here, and it starts as null.
     */
    var deepLink: String? = null

    /**
     * These initializers run for each new InAppData, so each instance gets its own Content,
     * Header, Attributes and Footer.
     */
    var content: Content = Content()

    var header: Header = Header()

    var attributes: Attributes = Attributes()

    var footer: Footer = Footer()
    var ctaText: String = ""
    var priority: String = "0"
    var position: Int = 0
    var timestamp: Long = 0L
    var sessionCount: Int = 0
    var source: String = ""

    var dismissed: Boolean = false

    class Content {
        var headline: String = ""
        var description: String = ""
        var section: Section = Section()
        var tags: ArrayList<String> = arrayListOf()
        var keywords: ArrayList<String> = arrayListOf()
    }

    class Section {
        var name: String = ""
        var elements: ArrayList<InAppData.Component> = arrayListOf()
    }

    class Component {
        var name: String = ""
        var label: String = ""
        var delay: Long = 0L
        var url: String = ""
        var text: String = ""
        var properties: ArrayList<InAppData.ComponentProperty> = arrayListOf()

        // The value is accepted but not stored.
        fun setPlaceholder(placeholder: String) {
        }
    }

    class ComponentProperty {
        var key: String = ""
        var value: String = ""
        var label: String = ""
        var type: String = ""
    }

    class Header {
        var title: String = ""
        /**
         * This is a separate Component instance from any in content.section.elements.
         */
        var component: InAppData.Component = InAppData.Component()
    }

    class KeyValue {
        var key: String = ""
        var value: String = ""
    }

    class Attributes {
        var keys: ArrayList<String> = arrayListOf()
        var pairs: ArrayList<InAppData.KeyValue> = arrayListOf()
    }

    class Footer {
        var text: String = ""
    }

    // The value is accepted but not stored.
    fun setPlaceholderInt(placeholderInt: Int) {
    }
}
