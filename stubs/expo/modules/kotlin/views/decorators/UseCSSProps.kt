// Stand-in for Expo's module runtime (part of the host program, see README). CSS-style props are
// React Native's styling, which this stand-in does not have, so the decorator adds nothing.
package expo.modules.kotlin.views.decorators

import expo.modules.kotlin.modules.ViewDefinition

@Suppress("FunctionName")
fun ViewDefinition<*>.UseCSSProps() = Unit
