/*
 * Per-source install policy: each constant bundles the flags ApkItem reads to decide whether to
 * install after download, install into VirtualCore or through ApkUtil, check signatures, delete
 * the file and guide the user afterwards.
 */
package com.rentanor.fishingrod.download

enum class InstallConfig(
        /**
         * 下载来源(入口/下载组件)
         */
        val source: Int,

        private val sourceName: String,

        /**
         * 下载后自动安装
         */
        val installAfterDownloaded: Boolean,

        /**
         * 安装到 VA
         */
        val installToVA: Boolean,

        /**
         * 安装过程中尝试 root 安装
         */
        private val tryRootInstall: Boolean,

        /**
         * 启用安装安全检查(校验签名)
         */
        val checkSig: Boolean,

        /**
         * 安装完毕后删除安装包文件
         */
        val deleteAfterInstalled: Boolean,

        /**
         * 安装结束后启动 App(引导)
         */
        val guideOpenAfterInstalled: Boolean
) {

    /**
     * Installs into VirtualCore right after download and deletes the package afterwards, without a
     * signature check.
     */
    PAGE_VA(2049, "va", true, true, false, false, true, false);

    companion object InstallConfigCompanion {

        /**
         * Linear search by source code, returning null when none matches; 2049 gives PAGE_VA.
         */
        fun fromSource(source: Int): InstallConfig? {
            for (config in values()) {
                if (config.source == source) {
                    return config
                }
            }
            return null
        }

    }
}
