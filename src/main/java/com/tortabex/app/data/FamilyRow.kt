package com.tortabex.app.data

/**
 * One person in a family chart: the index of the parent's row, whether the person is on the
 * gold line, and the years the bar spans (openEnd: the death is unknown).
 */
data class FamilyRow(
    val person: GenPerson,
    val parent: Int?,
    val gold: Boolean,
    val from: Int,
    val to: Int,
    val openEnd: Boolean,
)
