/*
 * Wraps the save operation as a function object: the constructor captures every dependency, and
 * invoke passes them unchanged to submitAll, so one instance can be handed straight to a click
 * handler and called repeatedly.
 */
package com.calrenex.capture.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calrenex.capture.data.HealthDataStore
import com.calrenex.capture.data.HealthQuestionnaire
import com.calrenex.capture.data.HealthSync
import com.calrenex.capture.data.HomeObservation
import com.calrenex.capture.data.UserProfile
import kotlinx.coroutines.CoroutineScope

internal class SubmitAllAction(
    private val healthStore: HealthDataStore,
    private val context: Context,
    private val profile: UserProfile,
    private val scope: CoroutineScope,
    private val syncing: MutableState<Boolean>,
    private val questionnaire: MutableState<HealthQuestionnaire>,
    private val observations: MutableState<List<HomeObservation>>,
    private val syncEnabled: MutableState<Boolean>,
    private val savedMessage: MutableState<String?>,
    private val healthSync: HealthSync
) : () -> Unit {
    /**
     * The order must match submitAll's parameters, since syncing and syncEnabled share a type and
     * a swap would compile.
     */
    override fun invoke() = submitAll(
        healthStore,
        context,
        profile,
        scope,
        syncing,
        questionnaire,
        observations,
        syncEnabled,
        savedMessage,
        healthSync
    )
}
