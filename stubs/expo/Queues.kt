// Stand-in for Expo Modules' queues: where an AsyncFunction runs.
package expo.modules.kotlin.functions

enum class Queues { DEFAULT, MAIN }
