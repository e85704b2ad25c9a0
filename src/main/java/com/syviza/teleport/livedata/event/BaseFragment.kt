/*
 * An empty open Fragment subclass that adds no behavior of its own.
 */
package com.syviza.teleport.livedata.event

import androidx.fragment.app.Fragment

open class BaseFragment : Fragment()
