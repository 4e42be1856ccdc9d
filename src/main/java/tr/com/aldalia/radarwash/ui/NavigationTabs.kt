/*
 * Renders a navigation bar item for each TABS entry, sharing a mutable index state that marks and
 * changes the selected tab.
 */
package tr.com.aldalia.radarwash.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class NavigationTabs(private val tab: MutableState<Int>) {

    @Composable
    fun RowScope.Content() {
        // A click stores the item's position in TABS, so the selection follows list order.
        TABS.forEachIndexed { i, t ->
            NavigationBarItem(
                selected = tab.value == i,
                onClick = { tab.value = i },
                icon = { NavIcon(t) },
                label = { NavLabel(t) },
            )
        }
    }
}
