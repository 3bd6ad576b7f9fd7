package nlsn.emm.vpn.viewmodel

import androidx.lifecycle.ViewModel

/**
 * The app creates it through ViewModelProvider; it holds nothing the app reads yet.
 */
class NetworksViewModel : ViewModel()
