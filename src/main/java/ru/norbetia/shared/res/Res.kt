/*
 * Resolves this module's resource paths. Both readBytes and getUri put the module's
 * composeResources directory in front of the given relative path, then call the compose resources
 * library. The nested objects are empty namespaces.
 */
package ru.norbetia.shared.res

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(ExperimentalResourceApi::class, InternalResourceApi::class)
public object Res {
  public suspend fun readBytes(path: String): ByteArray =
    readResourceBytes("composeResources/ru.norbetia.shared.res/" + path)

  public fun getUri(path: String): String = getResourceUri("composeResources/ru.norbetia.shared.res/" + path)

  public object drawable

  public object string

  public object plurals

  public object array

  public object font
}
