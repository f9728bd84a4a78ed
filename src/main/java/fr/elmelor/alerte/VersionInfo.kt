package fr.elmelor.alerte

import org.json.JSONObject

data class VersionInfo(val code: Int, val name: String, val apkPath: String) {
  companion object {
    /**
     * A missing or non-numeric version_code throws JSONException, while a missing version_name or
     * apk does not.
     */
    fun fromJson(o: JSONObject) = VersionInfo(
      code = o.getInt("version_code"),
      name = o.optString("version_name"),
      // chemin RELATIF seulement : un 'apk' absolu ou "//hôte" est remplacé
      // par le chemin par défaut
      apkPath = o.optString("apk").takeIf { it.startsWith("/") && !it.startsWith("//") }
        ?: "/alerte-elmelor.apk",
    )
  }
}
