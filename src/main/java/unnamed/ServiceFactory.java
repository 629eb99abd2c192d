/*
 * Single-method contract that builds an ApiResponse from an ApiRequest and Context.
 */
package unnamed;

import android.content.Context;

/**
 * Creates the response for a request.
 */

public interface ServiceFactory
{   
    ApiResponse create(ApiRequest request, Context context) throws NoNetworkException;
}
