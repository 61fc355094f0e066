/*
 * Persists in-app rules as JSON text, one row per campaign id, and returns the rules whose
 * attribute conditions a given payload satisfies. ruleToJson and ruleFromJson are a matched pair:
 * every key one writes, the other reads under the same name and type. Adding a field to InAppData
 * therefore means changing both, and stored rows that lack the new key will then fail to parse.
 * Saving deletes and reinserts, which moves a re-saved rule to the end of the rowid order used
 * when reading.
 */
package com.pritanor.android.database

import android.content.ContentValues
import com.pritanor.android.inapp.model.InAppData
import org.json.JSONArray
import org.json.JSONObject

/**
 * In-app rules, one row per campaign id: the whole rule as JSON and the epoch it was saved with.
 */
internal class InAppRulesTable(private val wrapper: DatabaseWrapper) : BaseTable(wrapper) {

    private val campaignIdColumn = "campaign_id"
    private val ruleColumn = "rule"
    private val epochColumn = "air_epoch"
    private val tableName = "inAppRules"

    fun createTable() {
        execute(
            "CREATE TABLE IF NOT EXISTS $tableName ( " +
                    "$campaignIdColumn TEXT PRIMARY KEY, " +
                    "$ruleColumn TEXT NOT NULL, " +
                    "$epochColumn INTEGER NOT NULL " +
                    " ) "
        )
    }

    /**
     * A database from a version without this table gets it here.
     */
    fun onUpgrade(oldVersion: Int, newVersion: Int) {
        createTable()
    }

    /**
     * The rules, in the order saved, that apply to the payload: each of a rule's attribute keys is
     * in the payload, and each of its attribute pairs equals the payload's value (as text). A rule
     * without attributes applies to every payload.
     */
    fun getRulesForPayload(payloadMap: HashMap<String, Any>): List<InAppData>? {
        val rules = ArrayList<InAppData>()
        // campaign_id is a TEXT primary key, so the table keeps SQLite's implicit rowid, which
        // here gives the order of insertion.
        val cursor = rawQuery("SELECT $ruleColumn FROM $tableName ORDER BY rowid")
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // A row whose text is not valid JSON, or that lacks a key ruleFromJson reads,
                // throws JSONException out of this method, and no later rows are returned.
                val rule = ruleFromJson(JSONObject(cursor.getString(0)))
                // Keys only need to be present, while pairs also need equal text. A pair with key
                // country and value IN passes for a payload value "IN" and fails for "in" or a
                // missing key, whose null never equals the stored text. Empty key and pair lists
                // pass any payload, because all is true on an empty list.
                val applies = rule.attributes.keys.all { payloadMap.containsKey(it) } &&
                        rule.attributes.pairs.all { payloadMap[it.key]?.toString() == it.value }
                if (applies) rules.add(rule)
            }
            cursor.close()
        }
        return rules
    }

    /**
     * A rule saved again under the same campaign id replaces the stored one.
     */
    fun saveInAppRule(rule: InAppData, airEpoch: Long) {
        // Deleting first lets the insert through for a known campaign id, since the primary key
        // would reject a duplicate. The new row gets a fresh rowid and so sorts last in
        // getRulesForPayload.
        wrapper.delete(tableName, "$campaignIdColumn = ?", arrayOf(rule.campaignId))
        val values = ContentValues()
        values.put(campaignIdColumn, rule.campaignId)
        values.put(ruleColumn, ruleToJson(rule).toString())
        values.put(epochColumn, airEpoch)
        wrapper.insert(tableName, null, values)
    }

    /**
     * A null campaign id deletes nothing.
     */
    fun deleteInAppRule(campaignId: String?) {
        if (campaignId == null) return
        wrapper.delete(tableName, "$campaignIdColumn = ?", arrayOf(campaignId))
    }

    /**
     * Each rule is saved with its own timestamp as its epoch.
     */
    fun saveInAppRules(rules: ArrayList<InAppData>) {
        for (rule in rules) {
            // Rules are saved one by one in list order, so a later rule with the same campaign id
            // replaces an earlier one.
            saveInAppRule(rule, rule.timestamp)
        }
    }

    fun clearInAppRules() {
        clearTable(tableName)
    }

    /**
     * Nested objects are built first, content and attributes, then placed in the outer object
     * under the keys ruleFromJson expects.
     */
    private fun ruleToJson(rule: InAppData): JSONObject {
        val content = JSONObject()
            .put("headline", rule.content.headline)
            .put("description", rule.content.description)
            .put(
                "section", JSONObject()
                    .put("name", rule.content.section.name)
                    .put("elements", JSONArray(rule.content.section.elements.map { componentToJson(it) }))
            )
            .put("tags", JSONArray(rule.content.tags))
            .put("keywords", JSONArray(rule.content.keywords))
        val attributes = JSONObject()
            .put("keys", JSONArray(rule.attributes.keys))
            .put("pairs", JSONArray(rule.attributes.pairs.map {
                JSONObject().put("key", it.key).put("value", it.value)
            }))
        // deepLink is the one field written as JSONObject.NULL when absent, which is what lets
        // ruleFromJson read it back as null through isNull.
        return JSONObject()
            .put("campaignId", rule.campaignId)
            .put("messageType", rule.messageType)
            .put("title", rule.title)
            .put("message", rule.message)
            .put("status", rule.status)
            .put("imageUrl", rule.imageUrl)
            .put("deepLink", rule.deepLink ?: JSONObject.NULL)
            .put("content", content)
            .put(
                "header", JSONObject()
                    .put("title", rule.header.title)
                    .put("component", componentToJson(rule.header.component))
            )
            .put("attributes", attributes)
            .put("footer", JSONObject().put("text", rule.footer.text))
            .put("ctaText", rule.ctaText)
            .put("priority", rule.priority)
            .put("position", rule.position)
            .put("timestamp", rule.timestamp)
            .put("sessionCount", rule.sessionCount)
            .put("source", rule.source)
            .put("dismissed", rule.dismissed)
    }

    /**
     * Serves both section elements and the header component, so both share one layout. Each
     * property is written with its key, value, label and type.
     */
    private fun componentToJson(component: InAppData.Component): JSONObject {
        return JSONObject()
            .put("name", component.name)
            .put("label", component.label)
            .put("delay", component.delay)
            .put("url", component.url)
            .put("text", component.text)
            .put("properties", JSONArray(component.properties.map {
                JSONObject()
                    .put("key", it.key)
                    .put("value", it.value)
                    .put("label", it.label)
                    .put("type", it.type)
            }))
    }

    /**
     * The get methods throw JSONException for a missing key or a value of the wrong type, so one
     * bad field fails the whole rule. List values are appended to the lists of the fresh
     * InAppData.
     */
    private fun ruleFromJson(json: JSONObject): InAppData {
        val rule = InAppData()
        rule.campaignId = json.getString("campaignId")
        rule.messageType = json.getInt("messageType")
        rule.title = json.getString("title")
        rule.message = json.getString("message")
        rule.status = json.getString("status")
        rule.imageUrl = json.getString("imageUrl")
        // isNull is true both for a stored JSON null and for a missing key, so either case reads
        // back as no deep link.
        rule.deepLink = if (json.isNull("deepLink")) null else json.getString("deepLink")

        val content = json.getJSONObject("content")
        rule.content.headline = content.getString("headline")
        rule.content.description = content.getString("description")
        val section = content.getJSONObject("section")
        rule.content.section.name = section.getString("name")
        val elements = section.getJSONArray("elements")
        // Elements are appended in array order, the same order ruleToJson wrote them.
        for (i in 0 until elements.length()) {
            rule.content.section.elements.add(componentFromJson(elements.getJSONObject(i)))
        }
        rule.content.tags.addAll(stringsFromJson(content.getJSONArray("tags")))
        rule.content.keywords.addAll(stringsFromJson(content.getJSONArray("keywords")))

        val header = json.getJSONObject("header")
        rule.header.title = header.getString("title")
        rule.header.component = componentFromJson(header.getJSONObject("component"))

        val attributes = json.getJSONObject("attributes")
        rule.attributes.keys.addAll(stringsFromJson(attributes.getJSONArray("keys")))
        val pairs = attributes.getJSONArray("pairs")
        for (i in 0 until pairs.length()) {
            val pair = pairs.getJSONObject(i)
            val keyValue = InAppData.KeyValue()
            keyValue.key = pair.getString("key")
            keyValue.value = pair.getString("value")
            rule.attributes.pairs.add(keyValue)
        }

        rule.footer.text = json.getJSONObject("footer").getString("text")
        rule.ctaText = json.getString("ctaText")
        rule.priority = json.getString("priority")
        rule.position = json.getInt("position")
        // Read as Long, matching the Long that saveInAppRules passes as the save epoch.
        rule.timestamp = json.getLong("timestamp")
        rule.sessionCount = json.getInt("sessionCount")
        rule.source = json.getString("source")
        rule.dismissed = json.getBoolean("dismissed")
        return rule
    }

    private fun componentFromJson(json: JSONObject): InAppData.Component {
        val component = InAppData.Component()
        component.name = json.getString("name")
        component.label = json.getString("label")
        component.delay = json.getLong("delay")
        component.url = json.getString("url")
        component.text = json.getString("text")
        val properties = json.getJSONArray("properties")
        for (i in 0 until properties.length()) {
            val item = properties.getJSONObject(i)
            val property = InAppData.ComponentProperty()
            property.key = item.getString("key")
            property.value = item.getString("value")
            property.label = item.getString("label")
            property.type = item.getString("type")
            component.properties.add(property)
        }
        return component
    }

    private fun stringsFromJson(array: JSONArray): List<String> {
        // Keeps array order, and getString turns non-string entries into text.
        return (0 until array.length()).map { array.getString(it) }
    }
}
