/*
 * Orders DocItem values by name, ignoring case; if either side is null, the pair counts as equal.
 */
package scanner.camera.document.model

import java.util.Comparator

class DocNameComparator : Comparator<DocItem> {
    override fun compare(o1: DocItem?, o2: DocItem?): Int {
        return if (o1 != null && o2 != null) {
            o1.name.compareTo(o2.name, ignoreCase = true)
        } else {
            0
        }
    }
}
