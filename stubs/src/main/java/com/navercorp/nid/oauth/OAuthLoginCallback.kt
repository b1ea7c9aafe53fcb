/*
 * Stand-in for OAuthLoginCallback of the Naver login SDK (com.navercorp.nid:oauth), which is not
 * served here: the callback NaverIdLoginSDK.authenticate answers through.
 */
package com.navercorp.nid.oauth

interface OAuthLoginCallback {
    fun onSuccess()
    fun onFailure(httpStatus: Int, message: String)
    fun onError(errorCode: Int, message: String)
}
