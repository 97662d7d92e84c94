/*
 * Turns the site's public configuration JSON into typed settings for registration, the login
 * agreement, captcha and contact details. The companion's from reads every flag with optBoolean,
 * so a missing key becomes false. It also gathers the agreement documents and the email suffix
 * whitelist into lists, so callers never deal with raw JSON arrays.
 */
package com.prinorio.chat

import org.json.JSONObject

data class PublicConfig(
    val register: Boolean,
    val emailCode: Boolean,
    val emailSuffixes: List<String>,
    val invitation: Boolean,
    val agreement: Boolean,
    val revision: String,
    val documents: List<Agreement>,
    val captcha: Boolean,
    val contact: String,
    val registrationDomainQuota: Boolean = false,
    val registrationPromo: Boolean = false,
    val backendOnly: Boolean = false,
    val passwordReset: Boolean = false,
) {
    companion object {
        fun from(data: JSONObject): PublicConfig {
            val whitelist = data.optJSONArray("registration_email_suffix_whitelist")
            val documents = buildList {
                // Each agreement keeps its Markdown body, and a blank title falls back to a fixed
                // default label.
                data.optJSONArray("login_agreement_documents").objects().forEach { document ->
                    add(
                        Agreement(
                            document.string("title").ifBlank { "站点协议" },
                            document.string("content_md"),
                        ),
                    )
                }
            }
            // A blank revision falls back to the login_agreement_updated_at value.
            val revision = data.string("login_agreement_revision").ifBlank {
                data.string("login_agreement_updated_at")
            }
            return PublicConfig(
                register = data.optBoolean("registration_enabled"),
                emailCode = data.optBoolean("email_verify_enabled"),
                emailSuffixes = buildList {
                    // A missing whitelist gives zero passes and an empty list, and blank entries
                    // are skipped.
                    repeat(whitelist?.length() ?: 0) { index ->
                        whitelist?.optString(index)?.takeIf(String::isNotBlank)?.let(::add)
                    }
                },
                invitation = data.optBoolean("invitation_code_enabled"),
                agreement = data.optBoolean("login_agreement_enabled"),
                revision = revision,
                documents = documents,
                captcha = listOf(
                    "turnstile_enabled",
                    "tencent_captcha_enabled",
                    "aliyun_captcha_enabled",
                ).any(data::optBoolean),
                contact = data.string("contact_info"),
                registrationDomainQuota = data.optBoolean("registration_email_domain_quota_enabled"),
                registrationPromo = data.optBoolean("promo_code_enabled"),
                backendOnly = data.optBoolean("backend_mode_enabled"),
                passwordReset = data.optBoolean("password_reset_enabled"),
            )
        }
    }
}

/** One site agreement document: its title and Markdown text. */
data class Agreement(val title: String, val content: String)
