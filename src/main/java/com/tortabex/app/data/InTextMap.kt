package com.tortabex.app.data

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Bản đồ trong bài của một câu: các địa danh cần làm nổi, chú thích và
 * khung nhìn (nếu có).
 */
@StabilityInferred(parameters = 0)
data class InTextMap(val verse: Int, val focus: Set<String>, val caption: String, val view: List<Float>?)
