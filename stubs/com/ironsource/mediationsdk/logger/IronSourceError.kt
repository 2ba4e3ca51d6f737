// Stand-in for LevelPlay's error type (no registry here serves LevelPlay).
package com.ironsource.mediationsdk.logger

class IronSourceError(val errorCode: Int, val errorMessage: String)
