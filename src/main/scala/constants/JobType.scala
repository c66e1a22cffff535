/*
 * String identifiers for each kind of job, plus QUALITY_TYPES, which groups the identifiers of the
 * water-quality jobs.
 */
package constants

object JobType {
  val WS_ADES_PIEZO: String = "wsAdesPiezo"
  val WS_ADES_QUALITO: String = "wsAdesQualito"
  val CHECK_PIEZO: String = "checkPiezo"
  val SEQEAU: String = "seqeau"
  val SYNOP: String = "synop"
  val SEBA: String = "seba"
  val QUESU: String = "quesu"
  val INTEGRATION_SCADA: String = "scadaIntegration"
  val INTEGRATION_AQUABOX_PIEZO: String = "aquaBoxIntegration"
  val REFERENCIAL_PARAMETER_PURGE: String = "referencialParameterPurge"
  val HYDRO: String = "hydro"
  val TIDEGAUGE: String = "tidegauge"
  val TAP_WATER: String = "tapWater"
  val SURFACE_QUALITOMETER: String = "surfaceQualitometer"
  val PIVEAU_SIAPLAB = "importSiapLab"
  val PIVEAU = "importPiveau"
  val INTEGRATION_VEOLIA_VOLUME: String = "veoliaVolume"

  // export edilabo rai
  val EXPORTEDILABORAI = "edilaboRai"

  /**
   * Holds eight of the identifiers above; the piezo, hydro, tidegauge, synop, seba, scada,
   * aquabox, purge and veolia types are not in it.
   */
  val QUALITY_TYPES = Seq(WS_ADES_QUALITO, SEQEAU, QUESU, TAP_WATER, SURFACE_QUALITOMETER, PIVEAU_SIAPLAB, PIVEAU, EXPORTEDILABORAI)
}
