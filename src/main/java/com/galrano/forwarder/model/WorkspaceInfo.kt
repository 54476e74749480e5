/*
 * Serializable record pairing an integer workspace id with its name.
 */
package com.galrano.forwarder.model

import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceInfo(
    val id: Int,
    val name: String
)
