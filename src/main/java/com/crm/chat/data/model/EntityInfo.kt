/*
 * Holds an entity's numeric id, its type string and its name.
 */
package com.crm.chat.data.model

data class EntityInfo(
    val id: Long,
    val type: String,
    val name: String
)
