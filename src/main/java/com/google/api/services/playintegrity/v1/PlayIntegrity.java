package com.google.api.services.playintegrity.v1;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;

/**
 * Service definition for PlayIntegrity (v1).
 *
 * <p>
 * This service uses {@link PlayIntegrityRequestInitializer} to initialize global parameters via its
 * {@link Builder}.
 * </p>
 */
@SuppressWarnings("javadoc")
public class PlayIntegrity extends AbstractGoogleJsonClient {

  // Requires google-api-client 1.31.1 or later.
  static {
    // Runs once when the class loads and throws IllegalStateException unless google-api-client is
    // 1.x with x.y.z at least 1.31.1. For example, 1.31.0 fails, while 1.31.1 and 1.32.0 pass. Any
    // 2.x fails because the major version must be exactly 1.
    com.google.api.client.util.Preconditions.checkState(
        com.google.api.client.googleapis.GoogleUtils.MAJOR_VERSION == 1
            && (com.google.api.client.googleapis.GoogleUtils.MINOR_VERSION >= 32
                || (com.google.api.client.googleapis.GoogleUtils.MINOR_VERSION == 31
                    && com.google.api.client.googleapis.GoogleUtils.BUGFIX_VERSION >= 1)),
        "You are currently running with version %s of google-api-client. "
            + "You need at least version 1.31.1 of google-api-client to run version "
            + "1.32.1 of the Google Play Integrity API library.",
        com.google.api.client.googleapis.GoogleUtils.VERSION);
  }

  /**
   * The default encoded root URL of the service.
   */
  public static final String DEFAULT_ROOT_URL = "https://playintegrity.googleapis.com/";

  /**
   * The default encoded mTLS root URL of the service.
   */
  public static final String DEFAULT_MTLS_ROOT_URL = "https://playintegrity.mtls.googleapis.com/";

  /**
   * The default encoded service path of the service.
   */
  public static final String DEFAULT_SERVICE_PATH = "";

  /**
   * The default encoded batch path of the service.
   */
  public static final String DEFAULT_BATCH_PATH = "batch";

  /**
   * The default encoded base URL of the service.
   */
  public static final String DEFAULT_BASE_URL = DEFAULT_ROOT_URL + DEFAULT_SERVICE_PATH;

  /**
   * Constructor.
   *
   * <p>
   * Use {@link Builder} if you need to specify any of the optional parameters.
   * </p>
   *
   * @param transport HTTP transport
   * @param jsonFactory JSON factory
   * @param httpRequestInitializer HTTP request initializer or {@code null} for none
   */
  public PlayIntegrity(com.google.api.client.http.HttpTransport transport, com.google.api.client.json.JsonFactory jsonFactory,
      com.google.api.client.http.HttpRequestInitializer httpRequestInitializer) {
    // Goes through Builder so the mTLS endpoint choice and the batch path are applied the same way
    // as for callers who use the builder.
    this(new Builder(transport, jsonFactory, httpRequestInitializer));
  }

  /**
   * @param builder builder
   */
  PlayIntegrity(Builder builder) {
    super(builder);
  }

  /**
   * Adds nothing to the base behaviour. The base call applies any request initializer set on the
   * Builder to each request.
   */
  @Override
  protected void initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest<?> httpClientRequest) throws java.io.IOException {
    super.initialize(httpClientRequest);
  }

  /**
   * Gets the {@code v1} resource.
   */
  public V1 v1() {
    // A new V1 is made on each call. It holds no state of its own beyond its link to this client.
    return new V1();
  }

  /**
   * The {@code "v1"} collection of methods.
   */
  public class V1 {

    /**
     * Creates and initializes a request for the method "v1.decodeIntegrityToken".
     *
     * After setting any optional parameters, call the {@link DecodeIntegrityToken#execute()} method
     * to invoke the remote operation.
     *
     * @param appPackageName package name of the app
     * @param content the {@link com.google.api.services.playintegrity.v1.model.DecodeIntegrityTokenRequest}
     * @return the request
     */
    public DecodeIntegrityToken decodeIntegrityToken(String appPackageName, com.google.api.services.playintegrity.v1.model.DecodeIntegrityTokenRequest content) throws java.io.IOException {
      DecodeIntegrityToken result = new DecodeIntegrityToken(appPackageName, content);
      // Runs before the request is handed back, so client-wide values from the request initializer
      // are set first. Any setter the caller uses afterwards overrides them.
      initialize(result);
      return result;
    }

    public class DecodeIntegrityToken extends PlayIntegrityRequest<com.google.api.services.playintegrity.v1.model.DecodeIntegrityTokenResponse> {

      /**
       * "{+packageName}" is reserved expansion, so the value goes into the path without escaping
       * reserved characters. The pattern below keeps '/' out, so the value stays one segment. For
       * example, "com.example.app" gives "v1/com.example.app:decodeIntegrityToken".
       */
      private static final String REST_PATH = "v1/{+packageName}:decodeIntegrityToken";

      /**
       * Accepts any non-empty string without '/'. For example, "a/b" and "" are both rejected.
       */
      private final java.util.regex.Pattern PACKAGE_NAME_PATTERN =
          java.util.regex.Pattern.compile("^[^/]+$");

      /**
       * Creates a request for the method "v1.decodeIntegrityToken".
       *
       * @param appPackageName package name of the app
       * @param content the {@link com.google.api.services.playintegrity.v1.model.DecodeIntegrityTokenRequest}
       */
      protected DecodeIntegrityToken(String appPackageName, com.google.api.services.playintegrity.v1.model.DecodeIntegrityTokenRequest content) {
        super(PlayIntegrity.this, "POST", REST_PATH, content, com.google.api.services.playintegrity.v1.model.DecodeIntegrityTokenResponse.class);
        // This null check runs even when the builder suppresses checks. A null package name always
        // throws NullPointerException here.
        this.packageName = com.google.api.client.util.Preconditions.checkNotNull(appPackageName, "Required parameter packageName must be specified.");
        // Skipped when the builder was set up with setSuppressPatternChecks(true) or
        // setSuppressAllChecks(true). Values with '/' or empty values then reach the URL
        // unchanged.
        if (!getSuppressPatternChecks()) {
          com.google.api.client.util.Preconditions.checkArgument(PACKAGE_NAME_PATTERN.matcher(appPackageName).matches(),
                              "Parameter packageName must conform to the pattern " +
                              "^[^/]+$");
        }
      }

      /**
       * This override and the ones below only narrow the return type, so chained calls keep the
       * DecodeIntegrityToken type.
       */
      @Override
      public DecodeIntegrityToken set$Xgafv(java.lang.String $Xgafv) {
        return (DecodeIntegrityToken) super.set$Xgafv($Xgafv);
      }

      @Override
      public DecodeIntegrityToken setAccessToken(java.lang.String accessToken) {
        return (DecodeIntegrityToken) super.setAccessToken(accessToken);
      }

      @Override
      public DecodeIntegrityToken setAlt(java.lang.String alt) {
        return (DecodeIntegrityToken) super.setAlt(alt);
      }

      @Override
      public DecodeIntegrityToken setCallback(java.lang.String callback) {
        return (DecodeIntegrityToken) super.setCallback(callback);
      }

      @Override
      public DecodeIntegrityToken setFields(java.lang.String fields) {
        return (DecodeIntegrityToken) super.setFields(fields);
      }

      @Override
      public DecodeIntegrityToken setKey(java.lang.String key) {
        return (DecodeIntegrityToken) super.setKey(key);
      }

      @Override
      public DecodeIntegrityToken setOauthToken(java.lang.String oauthToken) {
        return (DecodeIntegrityToken) super.setOauthToken(oauthToken);
      }

      @Override
      public DecodeIntegrityToken setPrettyPrint(java.lang.Boolean prettyPrint) {
        return (DecodeIntegrityToken) super.setPrettyPrint(prettyPrint);
      }

      @Override
      public DecodeIntegrityToken setQuotaUser(java.lang.String quotaUser) {
        return (DecodeIntegrityToken) super.setQuotaUser(quotaUser);
      }

      @Override
      public DecodeIntegrityToken setUploadType(java.lang.String uploadType) {
        return (DecodeIntegrityToken) super.setUploadType(uploadType);
      }

      @Override
      public DecodeIntegrityToken setUploadProtocol(java.lang.String uploadProtocol) {
        return (DecodeIntegrityToken) super.setUploadProtocol(uploadProtocol);
      }

      /** Package name of the app. */
      @com.google.api.client.util.Key
      private java.lang.String packageName;

      /** Package name of the app.
       */
      public java.lang.String getPackageName() {
        return packageName;
      }

      /** Package name of the app. */
      public DecodeIntegrityToken setPackageName(java.lang.String packageName) {
        // Applies the same rule as the constructor, so a later change of package name cannot
        // bypass it.
        if (!getSuppressPatternChecks()) {
          com.google.api.client.util.Preconditions.checkArgument(PACKAGE_NAME_PATTERN.matcher(packageName).matches(),
              "Parameter packageName must conform to the pattern " +
              "^[^/]+$");
        }
        this.packageName = packageName;
        return this;
      }

      @Override
      public DecodeIntegrityToken set(String parameterName, Object value) {
        return (DecodeIntegrityToken) super.set(parameterName, value);
      }
    }

  }

  /**
   * Builder for {@link PlayIntegrity}.
   */
  public static final class Builder extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient.Builder {

    private static String chooseEndpoint(com.google.api.client.http.HttpTransport transport) {
      // If the GOOGLE_API_USE_MTLS_ENDPOINT environment variable value is "always", use mTLS endpoint.
      // If the env variable is "auto", use mTLS endpoint if and only if the transport is mTLS.
      // Use the regular endpoint for all other cases.
      String useMtlsEndpoint = System.getenv("GOOGLE_API_USE_MTLS_ENDPOINT");
      // An unset variable counts as "auto". Any other value, such as "never", falls through to the
      // regular endpoint.
      useMtlsEndpoint = useMtlsEndpoint == null ? "auto" : useMtlsEndpoint;
      // Under "auto", a null transport selects the regular endpoint.
      if ("always".equals(useMtlsEndpoint) || ("auto".equals(useMtlsEndpoint) && transport != null && transport.isMtls())) {
        return DEFAULT_MTLS_ROOT_URL;
      }
      return DEFAULT_ROOT_URL;
    }

    /**
     * Returns an instance of a new builder.
     *
     * @param transport HTTP transport
     * @param jsonFactory JSON factory
     * @param httpRequestInitializer HTTP request initializer or {@code null} for none
     */
    public Builder(com.google.api.client.http.HttpTransport transport, com.google.api.client.json.JsonFactory jsonFactory,
        com.google.api.client.http.HttpRequestInitializer httpRequestInitializer) {
      // The root URL is fixed here from the environment and the transport. Calling setRootUrl
      // afterwards replaces it.
      super(
          transport,
          jsonFactory,
          Builder.chooseEndpoint(transport),
          DEFAULT_SERVICE_PATH,
          httpRequestInitializer,
          false);
      setBatchPath(DEFAULT_BATCH_PATH);
    }

    /** Builds a new instance of {@link PlayIntegrity}. */
    @Override
    public PlayIntegrity build() {
      return new PlayIntegrity(this);
    }

    /**
     * These overrides only narrow the return type so builder calls can be chained.
     */
    @Override
    public Builder setRootUrl(String rootUrl) {
      return (Builder) super.setRootUrl(rootUrl);
    }

    @Override
    public Builder setServicePath(String servicePath) {
      return (Builder) super.setServicePath(servicePath);
    }

    @Override
    public Builder setBatchPath(String batchPath) {
      return (Builder) super.setBatchPath(batchPath);
    }

    @Override
    public Builder setHttpRequestInitializer(com.google.api.client.http.HttpRequestInitializer httpRequestInitializer) {
      return (Builder) super.setHttpRequestInitializer(httpRequestInitializer);
    }

    @Override
    public Builder setApplicationName(String applicationName) {
      return (Builder) super.setApplicationName(applicationName);
    }

    @Override
    public Builder setSuppressPatternChecks(boolean suppressPatternChecks) {
      return (Builder) super.setSuppressPatternChecks(suppressPatternChecks);
    }

    @Override
    public Builder setSuppressRequiredParameterChecks(boolean suppressRequiredParameterChecks) {
      return (Builder) super.setSuppressRequiredParameterChecks(suppressRequiredParameterChecks);
    }

    @Override
    public Builder setSuppressAllChecks(boolean suppressAllChecks) {
      return (Builder) super.setSuppressAllChecks(suppressAllChecks);
    }

    /**
     * Set the {@link PlayIntegrityRequestInitializer}.
     */
    public Builder setPlayIntegrityRequestInitializer(
        PlayIntegrityRequestInitializer playintegrityRequestInitializer) {
      // Stored through the same generic setter, so the builder holds only one request initializer.
      // Whichever of the two setters is called last wins.
      return (Builder) super.setGoogleClientRequestInitializer(playintegrityRequestInitializer);
    }

    @Override
    public Builder setGoogleClientRequestInitializer(
        com.google.api.client.googleapis.services.GoogleClientRequestInitializer googleClientRequestInitializer) {
      return (Builder) super.setGoogleClientRequestInitializer(googleClientRequestInitializer);
    }
  }
}
