/*
 * Holds one object type's create, view, edit, delete, report and dashboard permission strings;
 * objectId defaults to null.
 */
package com.crm.chat.data.api

data class ObjectPermission(
    val objectType: String,
    val objectId: Long? = null,
    val createPermission: String,
    val viewPermission: String,
    val editPermission: String,
    val deletePermission: String,
    val reportPermission: String,
    val dashboardPermission: String
)
