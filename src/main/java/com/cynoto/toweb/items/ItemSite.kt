/*
 * Plain mutable holder pairing a site title with its url.
 */
package com.cynoto.toweb.items

class ItemSite(var title: String,
               var url: String)
