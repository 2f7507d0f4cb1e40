/*
 * Shows a screen with a toolbar whose back arrow pops the fragment back stack, and a version label
 * made by appending a fixed version string to the text already in the layout.
 */
package ua.com.gallatec.broadlinkclient.activity

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ua.com.gallatec.broadlinkclient.R

class AboutFragment : InjectedFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_about, container, false)

        val toolbar = view.findViewById(R.id.about_toolbar) as Toolbar
        toolbar.title = getString(R.string.title_about)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { fragmentManager.popBackStack() }

        val versionView = view.findViewById(R.id.about_version) as TextView
        // Each inflation starts from the layout text again, so the version is appended once per
        // view and never accumulates.
        versionView.text = versionView.text.toString() + " 1.6.10"

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
