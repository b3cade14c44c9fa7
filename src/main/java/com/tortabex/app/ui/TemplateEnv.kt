package com.tortabex.app.ui

/** Everything a layer-template renders with. */
class TemplateEnv(val map: LandsMap?)
