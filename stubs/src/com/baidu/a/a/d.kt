/*
 * Stand-in for the Baidu native-ad SDK's load error (com.baidu.a.a.d to its caller): a code and a
 * message.
 */
package com.baidu.a.a

class d(val code: Int, val message: String) {
    override fun toString(): String {
        return "d{code=$code, message='$message'}"
    }
}
