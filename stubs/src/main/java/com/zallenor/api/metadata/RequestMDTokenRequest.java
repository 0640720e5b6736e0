/*
 * Stand-in for the metadata server client's metadata token request (the API key goes beside it).
 */
package com.zallenor.api.metadata;

public class RequestMDTokenRequest {
}
