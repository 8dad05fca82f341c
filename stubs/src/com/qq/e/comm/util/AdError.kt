/*
 * Stand-in for the Tencent (GDT) ad SDK's AdError: the code and message of an ad that failed to load.
 */
package com.qq.e.comm.util

class AdError(val errorCode: Int, val errorMsg: String)
