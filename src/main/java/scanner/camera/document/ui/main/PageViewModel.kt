package scanner.camera.document.ui.main

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

/**
 * Holds the section number of a DocMakerFragment page and the text shown for it.
 */
class PageViewModel : ViewModel() {

    private val index = MutableLiveData<Int>()

    val text: LiveData<String> = Transformations.map(index) { "Section $it" }

    fun setIndex(index: Int) {
        this.index.value = index
    }
}
