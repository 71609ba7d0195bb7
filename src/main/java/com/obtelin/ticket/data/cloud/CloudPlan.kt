package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/**
 * Représente le modèle de base ou forfait de tarification du service Cloud.
 */
@Serializable
data class CloudPlan(
    val code: String, // Code unique du plan
    val name: String, // Libellé complet
    val priceMonth: Double = 0.0, // Prix de référence du mois
    val currency: String = "USD", // Monnaie de base du plan
    val maxRouters: Int = 0, // Limite de routeurs
    val maxMikhmon: Int = 0, // Limite de consoles Mikhmon activables
    val priceUsd: Double = 0.0, // Tarif en USD
    val priceCdf: Double = 0.0, // Tarif en CDF
    val features: List<String> = emptyList(), // Liste des fonctionnalités du plan
    val description: String = "", // Description du plan
    val sortOrder: Int = 0, // Rang d'affichage
    val highlight: Boolean = false, // Affichage mis en vedette
    val badge: String = "", // Badge affiché avec le plan
    val durationDays: Int = 0 // Durée de validité en jours
)
