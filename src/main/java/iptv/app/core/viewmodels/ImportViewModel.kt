package iptv.app.core.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import iptv.app.core.repository.AppRepository
import kotlinx.coroutines.Job

/** Runs the EPG import and posts its end (STATUS_DONE or STATUS_FAILED) and progress. */
class ImportViewModel(private val repository: AppRepository) : ViewModel() {
    companion object {
        const val STATUS_DONE = "done"
        const val STATUS_FAILED = "failed"
    }

    private val statusData = MutableLiveData<String>()
    private val progressData = MutableLiveData<Int>()
    val status: LiveData<String> get() = statusData
    val progress: LiveData<Int> get() = progressData
    /** The import's run, started once by ImportEPGActivity. */
    var job: Job? = null

    suspend fun importEpg() {
        try {
            repository.importEpg { progressData.postValue(it) }
            statusData.postValue(STATUS_DONE)
        } catch (e: Exception) {
            e.printStackTrace()
            statusData.postValue(STATUS_FAILED)
        }
    }
}
