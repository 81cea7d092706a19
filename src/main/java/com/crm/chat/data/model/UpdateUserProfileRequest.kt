/*
 * Carries four nullable profile fields, kept as plain strings, whose Gson serialized names match
 * the property names exactly.
 */
package com.crm.chat.data.model

import com.google.gson.annotations.SerializedName

data class UpdateUserProfileRequest(
    @SerializedName("birthDate") val birthDate: String?,
    @SerializedName("employmentDate") val employmentDate: String?,
    @SerializedName("workingTimeFrom") val workingTimeFrom: String?,
    @SerializedName("workingTimeTo") val workingTimeTo: String?
)
