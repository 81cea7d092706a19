/*
 * Request data for creating a contact and lead; only contactName is required.
 */
package com.crm.chat.data.model

data class CreateContactLeadRequest(
    val contactName: String,
    val leadName: String? = null,
    val responsibleUserId: Long? = null
)
