package unnamed

import com.google.gson.annotations.SerializedName

/**
 * The identity provider's answer to the refresh-token grant.
 */
data class RefreshTokenModel(
    @SerializedName("id_token") val idToken: String?,
    @SerializedName("access_token") val accessToken: String?,
    @SerializedName("token_type") val tokenType: String?,
    @SerializedName("expires_in") val expiresIn: Int?
)
