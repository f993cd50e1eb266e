/*
 * Handles a decoded boot response. It stores the response in ConfigManager and derives the logging
 * settings from its log URL, events URL and log severity. Only then does it invoke the completion
 * callback, so the callback sees both values in place. When passed as onSuccess to
 * HttpRequests.getBootData, it runs on that object's worker thread.
 */
package com.solvivo.paymentlinks.services

import android.util.Log
import com.solvivo.paymentlinks.checkout.AppLogger
import com.solvivo.paymentlinks.checkout.BootCompleteAction
import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.models.BootLogModel
import com.solvivo.paymentlinks.models.BootResponseDTO

class BootSuccessHandler(private val bootCompleteCallback: BootCompleteAction) :
    (BootResponseDTO) -> Unit {
    override fun invoke(bootResponseDTO: BootResponseDTO) {
        AppLogger.log(Log.INFO, "BootService.initBoot", "Boot Initialization Success")
        ConfigManager.bootResponseDTO = bootResponseDTO
        bootResponseDTO?.let {
            ConfigManager.bootLogModel = BootLogModel(
                it.paths.logUrl,
                it.paths.eventsUrl,
                it.settings.logs.severity
            )
        }

        bootCompleteCallback.invoke()
    }

}
