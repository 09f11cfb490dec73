// Part of the stand-ins (see StandIns.kt): the Robolectric runner for tests that reach Google or
// the backend. It starts the stand-ins once per JVM before any sandbox exists, and keeps the
// stand-in objects (with their nested classes) out of Robolectric's sandbox so that a test calling
// BackendStandIn.setPaid touches the very object the server answers from: StandIns,
// GoogleApiStandIn, BackendStandIn and every route object registered in BackendStandIn.routes.
// Only String/number/Boolean values should cross that boundary (org.json and Android classes
// differ inside and outside the sandbox). Other classes under com.obrotia.stubs (Robolectric
// shadows, device stand-ins) stay inside the sandbox as usual. Every run, tests and the start alike,
// gets the host's Movie decoder (ShadowMovie).
package com.obrotia.stubs

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.pluginapi.config.GlobalConfigProvider

class ObrotiaTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass, INJECTOR) {
    init {
        StandIns.start()
    }

    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .apply { SHARED.forEach { doNotAcquirePackage(it) } }.build()

    companion object {
        private val INJECTOR = defaultInjector().bind(GlobalConfigProvider::class.java,
            GlobalConfigProvider { Config.Builder().setShadows(ShadowMovie::class.java).build() }).build()

        /** Class-name prefixes kept out of the sandbox (a prefix also covers the nested classes). */
        val SHARED = (listOf(StandIns, GoogleApiStandIn, BackendStandIn) + BackendStandIn.routes).map { it.javaClass.name }
    }
}
