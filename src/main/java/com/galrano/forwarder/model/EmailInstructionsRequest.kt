/*
 * Serializable one-field payload whose locale string is encoded under the key locale.
 */
package com.galrano.forwarder.model

import kotlinx.serialization.Serializable

@Serializable
data class EmailInstructionsRequest(val locale: String)
