/*
 * Stand-in for OAuthLogin of the old Naver login SDK, which is not served here. The app only
 * names it as a field type.
 */
package com.nhn.android.naverlogin

class OAuthLogin
