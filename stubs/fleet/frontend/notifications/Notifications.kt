// Stand-in for the host's notifications: shows one by printing it.
package fleet.frontend.notifications

enum class NotificationIcon { warning }

const val errorsCategory: String = "errors"

fun createSimpleNotificationWithText(category: String, title: String, icon: NotificationIcon, content: String) {
  println("[$category, $icon] $title: $content")
}
