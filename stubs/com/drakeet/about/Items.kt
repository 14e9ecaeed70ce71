// Stand-in for about-page's item classes (not served by the registries here): what AbsAboutActivity
// shows, in the order the subclass adds them.
package com.drakeet.about

class Category(val title: String)

class Card(val content: CharSequence)

class Contributor(val avatarResId: Int, val name: String, val desc: String, val url: String)

class License(val name: String, val author: String, val type: String, val url: String)
