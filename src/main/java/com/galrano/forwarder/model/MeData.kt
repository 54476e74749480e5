/*
 * Serializable pairing of the user with a tenant that decodes as null when absent.
 */
package com.galrano.forwarder.model

import kotlinx.serialization.Serializable

@Serializable
data class MeData(
    val user: MeUser,
    val tenant: TenantInfo? = null,
)
