// Stand-in for a service API that a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public class Api {
}
