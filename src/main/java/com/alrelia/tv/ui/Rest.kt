/*
 * Plain mutable holder for tabs, a walking flag and one job.
 */
package com.alrelia.tv.ui

import kotlinx.coroutines.Job

internal class Rest { var tab: Tab? = null; var walkedTo: Tab? = null; var walking = false; var job: Job? = null }
