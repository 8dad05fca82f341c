/*
 * Stand-in for the Baidu native-ad SDK's request parameters (com.baidu.a.a.f to its caller), built
 * with f.a_2().a(policy).a().
 */
package com.baidu.a.a

class f private constructor(val policy: Int) {

    /**
     * Builder: a(policy) sets the request's policy code, a() builds the request.
     */
    class a_2 {
        private var policy = 0

        fun a(policy: Int): a_2 {
            this.policy = policy
            return this
        }

        fun a(): f = f(policy)
    }
}
