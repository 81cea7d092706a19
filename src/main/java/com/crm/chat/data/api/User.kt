/*
 * Describes a user's identity, contact, role and access fields. Optional fields default to null,
 * while role, isActive and isPlatformAdmin must always be given.
 */
package com.crm.chat.data.api

data class User(
    val id: Long,
    val firstName: String,
    val lastName: String,
    val email: String,
    val phone: String? = null,

    val role: String,
    val isActive: Boolean,
    val departmentId: Long? = null,
    val position: String? = null,
    val avatarUrl: String? = null,
    val analyticsId: String? = null,
    val objectPermissions: List<ObjectPermission>? = null,
    val accessibleUserIds: List<Long>? = null,
    val isPlatformAdmin: Boolean
) {
    /**
     * This is computed on every read and joined with one space, so firstName "A" and lastName "B"
     * give "A B".
     */
    val name: String get() = "$firstName $lastName"
}
