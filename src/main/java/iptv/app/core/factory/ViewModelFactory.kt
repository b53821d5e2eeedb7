/*
 * Answers every ViewModel request with an ImportViewModel built on the single AppRepository it was
 * given.
 */
package iptv.app.core.factory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import iptv.app.core.repository.AppRepository
import iptv.app.core.viewmodels.ImportViewModel

/** Builds the ImportViewModel with its repository. */
class ViewModelFactory(private val repository: AppRepository) : ViewModelProvider.Factory {
    /**
     * Unchecked: a request for any other class still gets an ImportViewModel.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = ImportViewModel(repository) as T
}
