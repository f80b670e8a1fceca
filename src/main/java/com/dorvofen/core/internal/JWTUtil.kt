/*
 * Checks a stored token against a client id and removes it, both through the private "jwt"
 * SharedPreferences opened from the application context.
 */
package com.dorvofen.core.internal

import android.content.Context
import android.content.SharedPreferences

class JWTUtil constructor(var context: Context) {
    private var preferences: SharedPreferences? =
        context.applicationContext.getSharedPreferences("jwt", Context.MODE_PRIVATE)

    fun matchesClientId(clientId: String): Boolean{
        val jwt = JWT(this.preferences?.getString("token", ""))
        val tokenClientId:String? = jwt.clientId
        // The comparison is structural, so a null clientId in the token never matches the non-null
        // argument.
        if(tokenClientId == clientId){
            return true
        }
        return false
    }

    fun clearJWT() {
        preferences?.edit()?.remove("token")?.apply()
    }
}
