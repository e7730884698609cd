// Stand-in for Google Play services (com.google.android.gms.common.api.Api): names an API a client connects to.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {

    public interface ApiOptions {

        interface NotRequiredOptions extends ApiOptions {
        }

        final class NoOptions implements NotRequiredOptions {

            private NoOptions() {
            }
        }
    }

    public Api(String name) {
    }
}
