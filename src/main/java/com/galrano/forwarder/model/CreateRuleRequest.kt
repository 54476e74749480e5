/*
 * Request body for creating a rule; conditions stay untyped JSON, enabled defaults to true and
 * description to null.
 */
package com.galrano.forwarder.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class CreateRuleRequest(
    val name: String,
    val conditions: JsonObject,
    val actions: RuleActions,
    val enabled: Boolean = true,
    val description: String? = null
)
