/*
 * Rewrites a server enrollment command to the configured API origin, extracts its one download
 * URL, and checks the downloaded script's size, markers and scheduler use before any installation.
 */
package com.obtelin.ticket.data.cloud

/** Replaces the API origin embedded in a server-generated enrollment command. */
fun normalizeVpsEnrollmentCommand(command: String, apiBaseUrl: String): String {
  val api = apiBaseUrl.trim().trimEnd('/')
  require(api.startsWith("https://") || api.startsWith("http://")) { "Adresse API serveur invalide" }
  // The base is spliced into a double-quoted value, so quotes, dollar signs, backslashes and line
  // breaks are refused.
  require(api.none { it == '"' || it == '$' || it == '\\' || it == '\n' || it == '\r' }) { "Adresse API serveur invalide" }
  // Only the first match is replaced, and a command with no match is returned unchanged.
  val match = Regex("""url="[^"]*/enroll/([a-f0-9]{24})/(v[67])"""").find(command) ?: return command
  val replacement = "url=\"$api/enroll/${match.groupValues[1]}/${match.groupValues[2]}\""
  return command.replaceRange(match.range, replacement)
}

/** Extracts the single enrollment URL from the normalized command. */
fun enrollmentDownloadUrl(command: String, apiBaseUrl: String): String {
  val normalized = normalizeVpsEnrollmentCommand(command, apiBaseUrl)
  val urls = Regex("""url="([^"]+/enroll/[a-f0-9]{24}/v[67])"""")
    .findAll(normalized)
    .toList()
  // This fails on zero matches, and on a second url that was left unrewritten.
  require(urls.size == 1) { "Commande d’enrôlement absente ou ambiguë." }
  val url = urls.single().groupValues[1]
  require(url.startsWith("${apiBaseUrl.trim().trimEnd('/')}/enroll/")) { "Origine d’enrôlement invalide." }
  return url
}

/** Checks that the server returned a complete ObteLin script, optionally without a scheduler. */
fun validateEnrollmentScript(script: String, automaticFailover: Boolean = true): String {
  require(script.length in 100..262_144 && script.trimStart().startsWith("# obtelin") &&
    script.contains("obtelin: installation terminee") && !script.contains('\u0000')) {
    "Le serveur n’a pas renvoyé un script ObteLin complet. Aucune installation locale lancée."
  }
  // When automaticFailover is false, text such as "/system scheduler" or "/system/scheduler"
  // rejects the script.
  require(automaticFailover || !Regex("""/system(?:/|\s+)scheduler""").containsMatchIn(script)) {
    "Le serveur doit être mis à jour pour installer le VPN sans planificateur. Aucune installation locale lancée."
  }
  return script
}
