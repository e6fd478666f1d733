/*
 * Builds and caches one Retrofit proxy per backend interface, all sharing one OkHttp client and
 * one Gson instance. The base URL is resolved when a proxy is first built: from HubRuntimeConfig
 * once init has stored a context, otherwise the default. Each proxy keeps the URL it was built
 * with, so a base-URL change applies only after rebuildClients clears the cache. Call init before
 * any proxy is read, or the first proxies use the default URL.
 */
package com.landario.hub.data.api

import android.content.Context
import com.google.gson.GsonBuilder
import com.landario.hub.data.repository.AuditApiProvider
import com.landario.hub.data.repository.AuditRepository
import com.landario.hub.data.repository.CatalogRepository
import com.landario.hub.data.repository.ContentAccessRepository
import com.landario.hub.data.repository.EntitlementRepository
import com.landario.hub.data.repository.GameModuleRepository
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * API client cho LandaRio backend. Retrofit + OkHttp + Gson.
 *
 * Base URL: từ [HubRuntimeConfig] hoặc [DEFAULT_BASE_URL].
 */
object ApiClient {

    /**
     * Must keep its trailing slash: Retrofit rejects a base URL whose path does not end in one,
     * and CatalogConfig appends api/v1 directly to it.
     */
    val DEFAULT_BASE_URL = "http://203.0.113.10:8080/"

    const val CONNECT_TIMEOUT_SECONDS = 15L
    const val READ_TIMEOUT_SECONDS = 15L
    const val WRITE_TIMEOUT_SECONDS = 15L

    /**
     * Volatile so a context set by init on one thread is seen by getters on another; it only ever
     * holds the application context.
     */
    @Volatile
    private var appContext: Context? = null

    private fun currentBaseUrl(): String {
        // Before init the default is used unconditionally; afterwards a null runtime setting also
        // falls back to it.
        val c = appContext ?: return DEFAULT_BASE_URL
        return HubRuntimeConfig.getBaseUrl(c) ?: DEFAULT_BASE_URL
    }

    /** URL đang dùng. */
    fun effectiveBaseUrl(context: Context): String = HubRuntimeConfig.getBaseUrl(context)

    fun init(context: Context) {
        // The application context lets this process-wide object hold a context without pinning an
        // activity.
        appContext = context.applicationContext
    }

    /** Xóa instance Retrofit để lần truy cập sau dùng base URL hiện tại. */
    @Synchronized
    fun rebuildClients() {
        // Clearing the caches makes the next getter read build a fresh proxy against
        // currentBaseUrl(); the OkHttp client and Gson are kept.
        _authApi = null
        _reviewApi = null
        _gameModuleApi = null
        _contentAccessApi = null
        _entitlementApi = null
        // Repositories that hold a client of their own drop it too.
        CatalogRepository.setInstance(null)
        EntitlementRepository.resetInstance()
        ContentAccessRepository.resetInstance()
        GameModuleRepository.resetInstance()
        AuditRepository.resetInstance()
        AuditApiProvider.setApiForTest(null)
    }

    /**
     * Lenient parsing tolerates loosely formed JSON, and every API sharing this instance reads
     * ReviewBlock through ReviewBlockAdapter.
     */
    private val gson = GsonBuilder()
        .setLenient()
        .registerTypeAdapter(ReviewBlock::class.java, ReviewBlockAdapter)
        .create()

    /**
     * Lazy and never reset, so its connection pool survives rebuildClients; BASIC logging records
     * request and response lines, not headers or bodies.
     */
    private val okHttp: OkHttpClient by lazy {
        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }
        OkHttpClient.Builder()
            .addInterceptor(logging)
            .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Built on first read and cached, fixing the base URL at that moment; the getters below follow
     * the same pattern.
     */
    private var _authApi: AuthApi? = null
    val authApi: AuthApi
        get() = _authApi ?: Retrofit.Builder()
            .baseUrl(currentBaseUrl())
            .client(okHttp)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(AuthApi::class.java)
            .also { _authApi = it }

    private var _reviewApi: ReviewApi? = null
    val reviewApi: ReviewApi
        get() = _reviewApi ?: Retrofit.Builder()
            .baseUrl(currentBaseUrl())
            .client(okHttp)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(ReviewApi::class.java)
            .also { _reviewApi = it }

    private var _gameModuleApi: GameModuleApi? = null
    val gameModuleApi: GameModuleApi
        get() = _gameModuleApi ?: Retrofit.Builder()
            .baseUrl(currentBaseUrl())
            .client(okHttp)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(GameModuleApi::class.java)
            .also { _gameModuleApi = it }

    private var _contentAccessApi: ContentAccessApi? = null
    val contentAccessApi: ContentAccessApi
        get() = _contentAccessApi ?: Retrofit.Builder()
            .baseUrl(currentBaseUrl())
            .client(okHttp)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(ContentAccessApi::class.java)
            .also { _contentAccessApi = it }

    private var _entitlementApi: EntitlementApi? = null
    val entitlementApi: EntitlementApi
        get() = _entitlementApi ?: Retrofit.Builder()
            .baseUrl(currentBaseUrl())
            .client(okHttp)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(EntitlementApi::class.java)
            .also { _entitlementApi = it }
}
