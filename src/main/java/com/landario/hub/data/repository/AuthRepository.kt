package com.landario.hub.data.repository

import com.google.gson.Gson
import com.landario.hub.data.api.ApiClient
import com.landario.hub.data.api.ApiErrorBody
import com.landario.hub.data.api.AuthApi
import com.landario.hub.data.api.AuthErrorCode
import com.landario.hub.data.api.LoginRequest
import com.landario.hub.data.api.LoginResponse
import com.landario.hub.data.api.LogoutResponse
import com.landario.hub.data.api.MeResponse
import com.landario.hub.data.api.RegisterRequest
import com.landario.hub.data.api.RegisterResponse
import com.landario.hub.data.api.ResetConfirmBody
import com.landario.hub.data.api.ResetConfirmResponse
import com.landario.hub.data.api.ResetRequestBody
import com.landario.hub.data.api.ResetRequestResponse
import com.landario.hub.data.api.VerifyEmailRequest
import com.landario.hub.data.api.VerifyEmailResponse
import com.landario.hub.data.local.SecureSessionStorage

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import retrofit2.Response

/**
 * Tầng trên `AuthApi` + `SecureSessionStorage`.
 *
 * - Các hàm gọi API qua `callApi` trả kết quả typed thay vì exception thô.
 * - Login OK thì LƯU session ngay. Logout luôn xoá local (kể cả server fail).
 * - `me()` gặp `SESSION_REVOKED`/`SESSION_REPLACED`/`SESSION_EXPIRED`/`INVALID_TOKEN`
 *   → xoá session local.
 * - `bootstrap()` kiểm tra session đã lưu lúc mở app.
 */
class AuthRepository(private val storage: SecureSessionStorage) {

    /**
     * This is a getter, so every access reads ApiClient.authApi again and picks up a replaced
     * client.
     */
    private val api: AuthApi get() = ApiClient.authApi
    private val gson = Gson()

    suspend fun register(
        email: String,
        password: String,
        displayName: String? = null,
    ): AuthResult<RegisterResponse> = callApi {
        api.register(RegisterRequest(email, password, displayName))
    }

    suspend fun verifyEmail(email: String, code: String): AuthResult<VerifyEmailResponse> =
        callApi { api.verifyEmail(VerifyEmailRequest(email, code)) }

    suspend fun login(email: String, password: String): AuthResult<LoginResponse> {
        val res = callApi { api.login(LoginRequest(email, password)) }
        // Only a Success stores the session; a failed login leaves any previously stored session
        // untouched.
        if (res is AuthResult.Success) {
            storage.saveSession(res.data)
        }
        return res
    }

    suspend fun logout(): AuthResult<LogoutResponse> {
        val session = storage.loadSession()
        val res = if (session == null) {
            // Không có session local — vẫn báo OK.
            AuthResult.Success(LogoutResponse(true))
        } else {
            // callApi turns network and parse errors into Failure instead of throwing, so
            // clearSession below is reached on every path.
            callApi { api.logout("Bearer ${session.sessionToken}") }
        }
        // Logout LUÔN xoá local, server fail cũng không giữ token.
        storage.clearSession()
        return res
    }

    suspend fun me(): AuthResult<MeResponse> {
        val session = storage.loadSession()
            ?: return AuthResult.Failure(AuthErrorCode.NO_TOKEN)
        val res = callApi { api.me("Bearer ${session.sessionToken}") }
        // Session không còn hiệu lực phía server → xoá local.
        if (res is AuthResult.Failure) {
            val code = res.errorCode
            // Any other failure, such as NETWORK_UNAVAILABLE or UNKNOWN, leaves the stored session
            // in place so a later call can retry with it.
            if (code == AuthErrorCode.SESSION_REVOKED ||
                code == AuthErrorCode.SESSION_REPLACED ||
                code == AuthErrorCode.SESSION_EXPIRED ||
                code == AuthErrorCode.INVALID_TOKEN
            ) {
                storage.clearSession()
            }
        }
        return res
    }

    suspend fun resetRequest(email: String): AuthResult<ResetRequestResponse> =
        callApi { api.resetRequest(ResetRequestBody(email)) }

    suspend fun resetConfirm(
        email: String,
        code: String,
        newPassword: String,
    ): AuthResult<ResetConfirmResponse> = callApi {
        api.resetConfirm(ResetConfirmBody(email, code, newPassword))
    }

    /**
     * Boot-time check:
     *  - Không có session local → `Unauthenticated`.
     *  - Có session → ping `/me`:
     *      - thành công → `AuthenticatedOnline(session, user)`; body rỗng → `Unauthenticated`.
     *      - `SESSION_REVOKED`/`SESSION_REPLACED`/`SESSION_EXPIRED`/`INVALID_TOKEN`
     *        → xoá local, trả `Unauthenticated`.
     *      - `NETWORK_UNAVAILABLE` hoặc lỗi IO → `OfflineSavedSession(session)` (giữ token).
     *      - Mã khác → xoá local, trả `Unauthenticated`.
     */
    suspend fun bootstrap(): BootstrapResult {
        val session = storage.loadSession()
            ?: return BootstrapResult.Unauthenticated
        return try {
            val resp = api.me("Bearer ${session.sessionToken}")
            if (resp.isSuccessful) {
                val user = resp.body()
                    ?: return BootstrapResult.Unauthenticated // body rỗng = lỗi không mong đợi
                BootstrapResult.AuthenticatedOnline(session, user)
            } else {
                when (parseError(resp)) {
                    AuthErrorCode.SESSION_REVOKED,
                    AuthErrorCode.SESSION_REPLACED,
                    AuthErrorCode.SESSION_EXPIRED,
                    AuthErrorCode.INVALID_TOKEN -> {
                        storage.clearSession()
                        BootstrapResult.Unauthenticated
                    }
                    AuthErrorCode.NETWORK_UNAVAILABLE -> {
                        // Mạng đang rớt khi boot — KHÔNG xoá token.
                        BootstrapResult.OfflineSavedSession(session)
                    }
                    else -> {
                        // Mã khác — xoá session.
                        storage.clearSession()
                        BootstrapResult.Unauthenticated
                    }
                }
            }
        } catch (e: IOException) {
            // Here the request itself threw, for example when there is no connection, so the token
            // is kept just like NETWORK_UNAVAILABLE.
            BootstrapResult.OfflineSavedSession(session)
        }
    }

    // -------------------- internal --------------------

    /**
     * Bọc call API: mọi lỗi mạng/lỗi parse RÁCH khỏi API thành `AuthResult.Failure`,
     * caller chỉ cần `when (result) { is Success -> ..., is Failure -> ... }`.
     */
    private suspend fun <T> callApi(block: suspend () -> Response<T>): AuthResult<T> =
        withContext(Dispatchers.IO) {
            try {
                val resp = block()
                if (resp.isSuccessful) {
                    val body = resp.body()
                    // A successful status with no body, such as a 204, becomes UNKNOWN carrying
                    // the HTTP code rather than a Success.
                    if (body != null) AuthResult.Success(body)
                    else AuthResult.Failure(
                        AuthErrorCode.UNKNOWN,
                        httpStatus = resp.code(),
                        rawBody = "(empty body)",
                        url = resp.raw().request.url.toString(),
                    )
                } else {
                    // The error body can be read only once, so the raw text is kept here and used
                    // both for parsing and for rawBody.
                    val raw = resp.errorBody()?.string()
                    val code = try {
                        // Gson returns null for a null or empty body, so env is null-checked
                        // before reading error; malformed JSON throws and falls through to
                        // UNKNOWN.
                        val env = gson.fromJson(raw, ApiErrorBody::class.java)
                        AuthErrorCode.fromString(env?.error)
                    } catch (_: Exception) {
                        AuthErrorCode.UNKNOWN
                    }
                    AuthResult.Failure(
                        code,
                        httpStatus = resp.code(),
                        rawBody = raw,
                        url = resp.raw().request.url.toString(),
                    )
                }
            } catch (e: IOException) {
                // IOException is a subclass of Exception, so this catch must stay before the
                // general one; swapped, network failures would be reported as UNKNOWN.
                AuthResult.Failure(AuthErrorCode.NETWORK_UNAVAILABLE, rawBody = e.message, url = null)
            } catch (e: Exception) {
                AuthResult.Failure(AuthErrorCode.UNKNOWN, rawBody = e.message, url = null)
            }
        }

    /** Đọc `error` code từ body lỗi nếu không són success. Dùng cho `bootstrap`. */
    @Deprecated("Inline v\u00e0o callApi \u2014 s\u1ebd x\u00f3a \u1edf release ti\u1ebfp theo.")
    @Throws(IOException::class)
    private fun <T> parseError(resp: Response<T>): AuthErrorCode {
        // This consumes the error body, so the response cannot be parsed a second time.
        val raw = resp.errorBody()?.string()
        return try {
            val env = gson.fromJson(raw, ApiErrorBody::class.java)
            AuthErrorCode.fromString(env?.error)
        } catch (_: Exception) {
            AuthErrorCode.UNKNOWN
        }
    }
}
