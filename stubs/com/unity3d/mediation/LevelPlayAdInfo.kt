// Stand-in for LevelPlay's ad info and error types (no registry here serves LevelPlay).
package com.unity3d.mediation

class LevelPlayAdInfo(val adUnitId: String)

class LevelPlayAdError(val adUnitId: String, val errorCode: Int, val errorMessage: String)
