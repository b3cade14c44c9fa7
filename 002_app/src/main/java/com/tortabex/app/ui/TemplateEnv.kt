package com.tortabex.app.ui

/** Everything a layer-template renders with. */
internal class TemplateEnv(val map: LandsMap?)
