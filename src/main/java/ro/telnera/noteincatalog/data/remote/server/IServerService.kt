/*
 * Builds a Retrofit client for the institutions endpoint, which Gson decodes into
 * InstitutionsResponse and returns as an RxJava Single. Call initialize first: it stores the
 * Application and creates the service proxy from the shared retrofit instance. That instance is
 * built when the companion initializes. Its OkHttp client uses 30-second timeouts and a body-level
 * logging interceptor. The interceptor reads the stored Application on every message to append
 * HTTP traffic to logs.txt.
 */
package ro.telnera.noteincatalog.data.remote.server

import android.app.Application
import android.content.Context

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder

import io.reactivex.Single

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

import ro.telnera.noteincatalog.data.remote.server.model.InstitutionsResponse
import ro.telnera.noteincatalogparinte.misc.C
import ro.telnera.noteincatalogparinte.misc.Functions

interface IServerService {

    /**
     * The path is relative to the base URL. The defaults send action and apikey as query
     * parameters, so callers usually pass nothing.
     */
    @GET(SERVER_SERVICE_URL)
    fun getAllInstitutions(@Query("action") action: String = "ACTION_GET_INSTITUTIONS",@Query("apikey") apikey: String = C.API_KEY): Single<InstitutionsResponse>

    companion object Builder {
        const val SERVER_SERVICE_URL = "app_profesor/v223_server_service.php"

        // The logging callback reads this on every message, so reading it before initialize runs
        // throws UninitializedPropertyAccessException.
        lateinit var application: Application

        fun initialize(context: Application): IServerService {
            application = context
            return retrofit.create(IServerService::class.java)
        }

        internal val HTTP_CONNECT_TIMEOUT = 30
        internal val HTTP_READ_TIMEOUT = 30

        // Global http client interceptor that appends the apikey query parameter.
        var clientInterceptor: (Interceptor.Chain) -> Response = { chain ->
            val original = chain.request()
            val newHttpUrl = original.url.newBuilder()
                    .addQueryParameter("apikey", C.API_KEY)
                    .build()
            val request = original.newBuilder().url(newHttpUrl).build()
            chain.proceed(request)
        }

        /**
         * GSON that uses a custom naming policy for serializing objects. Uses
         * LOWER_CASE_WITH_UNDERSCORES policy, e.g. a field fooBar maps to "foo_bar".
         */
        var GSON = GsonBuilder()
                .setLenient()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create()

        // This is built during companion initialization, after GSON and the timeout values. Those
        // are declared above it so they are already set when this initializer reads them.
        private val retrofit =
            retrofit2.Retrofit.Builder()
            .client(getHttpClient())
            .baseUrl("https://gradebook-app.example/_api/")
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(GSON))
            .build()

        // The interceptor getter creates a new logging interceptor on each access; here it is
        // accessed once, while the client is built.
        private fun getHttpClient(): OkHttpClient {
            return OkHttpClient.Builder()
                    .connectTimeout(HTTP_CONNECT_TIMEOUT.toLong(), TimeUnit.SECONDS)
                    .readTimeout(HTTP_READ_TIMEOUT.toLong(), TimeUnit.SECONDS)
                    .addInterceptor(interceptor)
                    .build()
        }

        /**
         * Gets the HttpLoggingInterceptor which appends http traffic to logs.txt in the
         * app's files directory.
         */
        private val interceptor: HttpLoggingInterceptor
            get() {

                val interceptor = HttpLoggingInterceptor { message ->
                    //If file greater than 15 mb reset it
                    val logFile = File(application.filesDir, "logs.txt")
                    // The size check runs before every write. An oversized file is deleted, and
                    // the MODE_APPEND open below then starts a fresh one with the current line.
                    if (logFile.exists() && Functions.getSizeInMb(logFile) > 15) {
                        logFile.delete()
                    }

                    // Messages containing "file=" are dropped entirely instead of being written.
                    if (!message.contains("file="))   //Skip messages that carry file data
                    {
                        var line = message

                        line = line + "\n"
                        // A POST line to the API host begins a request block, so a timestamped
                        // separator is put before it to split exchanges in the log.
                        if(message.contains("POST https://gradebook-app.example"))
                            line = "\n\n -------------------- " + Functions.getDateTime() + " ---------------------- \n\n" + line

                        var fileOutputStream: FileOutputStream

                        try {
                            // MODE_APPEND adds to the existing file, and use closes the stream
                            // even if write throws. Failures are only printed, so logging never
                            // breaks the request.
                            fileOutputStream = application.openFileOutput("logs.txt", Context.MODE_APPEND)
                            fileOutputStream.use { it.write(line.toByteArray()) }
                        } catch (e: FileNotFoundException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                    }

                }

                // BODY level logs request and response lines, headers and bodies, each passed to
                // the callback above.
                interceptor.level = HttpLoggingInterceptor.Level.BODY
                return interceptor
            }

     }

}
