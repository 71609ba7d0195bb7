/*
 * Holds the signed-in cloud user, subscription, billing config, verification flag and warning as
 * state flows, and derives from them the premium status and how many routes may be used or added.
 * setSession, restoreFromCache, updateSubscription and clear are the writers. setSession and
 * updateSubscription cache user and subscription as JSON in prefs, which restoreFromCache reads
 * back as an unverified session. Each login with a stored token also moves that account to the
 * front of a capped saved-accounts list, persisted separately for quick switching.
 */
package com.obtelin.ticket.data.cloud

import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.RouterRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.Clock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlin.ranges.coerceAtLeast
import org.koin.core.context.GlobalContext

/**
 * Panoramica: raccoglie utente, abbonamento e sessione cloud correnti.
 * Responsabilità: separa identità, permessi e persistenza locale delle sessioni.
 */
class CloudSession(private val prefs: AppPreferences? = null) {

    /**
     * ignoreUnknownKeys lets cached JSON holding fields these classes lack still decode, so
     * restore and account loading do not fall back to empty; encodeDefaults writes default-valued
     * fields too.
     */
    private val json = Json {
        ignoreUnknownKeys = true; encodeDefaults = true
    }

    private val _user = MutableStateFlow<CloudUser?>(null)
    val user: StateFlow<CloudUser?> = _user.asStateFlow()

    private val _subscription = MutableStateFlow(SubscriptionState())
    val subscription: StateFlow<SubscriptionState> = _subscription.asStateFlow()

    private val _billingConfig = MutableStateFlow(BillingConfig())
    val billingConfig: StateFlow<BillingConfig> = _billingConfig.asStateFlow()

    /**
     * True only after setSession with a user; restoreFromCache, markUnverified and clear set it
     * back to false.
     */
    private val _verified = MutableStateFlow(false)
    val verified: StateFlow<Boolean> = _verified.asStateFlow()

    private val _warning = MutableStateFlow<String?>(null)
    val warning: StateFlow<String?> = _warning.asStateFlow()

    /** Account cloud memorizzati sul dispositivo, aggiornati mentre cambiano sessione. */
    private val _savedAccounts = MutableStateFlow(loadSavedAccounts())
    val savedAccounts: StateFlow<List<SavedCloudAccount>> = _savedAccounts.asStateFlow()

    val isLoggedIn: Boolean get() = _user.value != null

    /** Area premium: abbonamento attivo non ancora scaduto oppure ruolo di staff. */
    val isPremium: Boolean
        get() = hasActiveSubscription ||
            _user.value?.role in setOf("admin", "root")

    /** Rotte consentite dal piano corrente; un valore negativo indica rotte illimitate. */
    val maxRouters: Int get() = _subscription.value.maxRouters

    /** `true` se l'abbonamento risulta scaduto e non ne è attivo un altro. */
    val subscriptionLapsed: Boolean get() = !hasActiveSubscription && _subscription.value.lapsed

    /**
     * Abbonamento valido: `active` e, se ha una scadenza, non ancora scaduto.
     */
    val hasActiveSubscription: Boolean
        get() = _subscription.value.active && (_subscription.value.expiresAtEpochMs?.let { it > Clock.System.now().toEpochMilliseconds() } ?: true)

    /**
     * Senza login = 0 rotte.
     * Staff (admin/root): -1 = illimitate.
     * Con abbonamento valido: in base al piano ([SubscriptionState.maxRouters]), almeno 1; negativo = illimitate.
     * Senza abbonamento valido: 0 rotte.
     */
    fun allowedRouters(): Int = when {
        // Order matters: staff are checked before the subscription, so an admin with a lapsed plan
        // still gets -1. Example: a valid plan with maxRouters 0 yields 1, with maxRouters -3
        // yields -1, and no valid plan yields 0.
        _user.value == null -> LOCAL_FREE_ROUTERS
        _user.value?.role == "admin" || _user.value?.role == "root" -> -1
        !hasActiveSubscription -> LOCAL_FREE_ROUTERS
        maxRouters < 0 -> -1
        else -> maxRouters.coerceAtLeast(1)
    }

    /** Numero di rotte effettivamente utilizzabili in questo momento (illimitate => Int.MAX_VALUE). */
    fun usableRouterCount(): Int =
        allowedRouters().let { if (it < 0) Int.MAX_VALUE else it }

    /**
     * The router this session works on: the app's active router. Setting it makes that router
     * active for the whole app (RouterRepository.setActive), as the router list's button does.
     */
    var activeRouterId: String?
        get() = prefs?.activeRouterId
        set(value) {
            if (value != null) GlobalContext.getOrNull()?.getOrNull<RouterRepository>()?.setActive(value)
        }

    /** `true` se la rotta in posizione [index] è sbloccata per il piano attuale. */
    fun isRouterUnlocked(index: Int): Boolean = index < usableRouterCount()

    /** Il piano consente di aggiungere un'ulteriore rotta dati il numero di rotte già collegate. */
    fun canAddRouter(currentCount: Int): Boolean {
        // Example: with allowed 3, currentCount 3 is refused and 2 is accepted; a negative
        // allowance accepts any count.
        val allowed = allowedRouters()
        return if (allowed < 0) true else currentCount < allowed
    }

    /**
     * `true` se serve far decidere all'utente il piano: utente loggato, senza premium né
     * abbonamento attivo, che non ha ancora deciso ([activationDecided]).
     */
    fun needsPlanChoice(activationDecided: Boolean): Boolean =
        _user.value != null && !isPremium && !hasActiveSubscription && !activationDecided

    /**
     * Aggiorna la sessione applicativa dopo login o refresh.
     *
     * @param user profilo autenticato oppure `null` per uscire.
     * @param subscription stato entitlement associato al profilo.
     */
    fun setSession(user: CloudUser?, subscription: SubscriptionState?) {
        // The subscription is replaced only when one is given, so passing null keeps the previous
        // plan. Signing out with a null user only drops the cached session; subscription,
        // verification and warning stay as they were, unlike clear.
        _user.value = user
        if (subscription != null) _subscription.value = subscription
        if (user != null) {
            _verified.value = true; _warning.value = null
            // rememberAccount reads cloudToken from prefs at this moment, so the token must be
            // stored there before calling setSession, or the account is saved with an older token
            // or not at all.
            persist()
            // Memorizza questo account per il cambio rapido, col suo token cloud.
            prefs?.cloudToken?.let { rememberAccount(user, it) }
        } else prefs?.cloudSessionCache = null
    }

    fun updateSubscription(subscription: SubscriptionState) {
        _subscription.value = subscription
        if (_user.value != null) persist()
    }

    /** Sostituisce la configurazione di fatturazione corrente. */
    fun updateBillingConfig(config: BillingConfig) {
        _billingConfig.value = config
    }

    /** Ripristina utente e abbonamento dalla cache locale, come sessione non ancora verificata. */
    fun restoreFromCache(): Boolean {
        // A missing prefs, a missing cache or undecodable JSON returns false and leaves the
        // current state untouched; the saved timestamp is not used here.
        val raw = prefs?.cloudSessionCache ?: return false
        val persisted = runCatching { json.decodeFromString(PersistedSession.serializer(), raw) }.getOrNull() ?: return false
        _user.value = persisted.user
        _subscription.value = persisted.subscription
        _verified.value = false; return true
    }

    /** Marca la sessione come non verificata remotamente e propaga il motivo alla UI. */
    fun markUnverified(reason: String?) {
        _verified.value = false; _warning.value = reason
    }

    fun clearWarning() {
        _warning.value = null
    }

    /**
     * Chiude la sessione attiva, svuota la cache locale della sessione e azzera la
     * decisione sul piano. Gli account memorizzati per il cambio rapido restano.
     */
    fun clear() {
        // Unlike setSession(null), this also resets the subscription to defaults and clears the
        // activation decision, so needsPlanChoice can ask again after the next login.
        _user.value = null; _subscription.value = SubscriptionState()
        _verified.value = false; _warning.value = null
        prefs?.cloudSessionCache = null
        prefs?.activationDecided = false
    }

    // --- Cambio rapido account -------------------------------------------------------------

    /** Account memorizzati diversi da quello attivo (offerti per il cambio rapido). */
    fun otherAccounts(): List<SavedCloudAccount> {
        // With nobody signed in, current is null, so every account with a non-blank token is
        // offered; entries with blank tokens are never offered.
        val current = _user.value?.id
        return _savedAccounts.value.filter { it.userId != current && it.token.isNotBlank() }
    }

    /** Dimentica un account memorizzato per sempre (lo rimuove dal riquadro di selezione). */
    fun forgetAccount(userId: String) {
        _savedAccounts.value = _savedAccounts.value.filterNot { it.userId == userId }
        persistSavedAccounts()
    }

    /** Dimentica l'account attualmente loggato (per non più riproporlo). */
    fun forgetCurrentAccount() {
        _user.value?.id?.let { forgetAccount(it) }
    }

    /** Memorizza (o aggiorna in cima) le credenziali dell'account loggato, col suo token. */
    private fun rememberAccount(user: CloudUser, token: String) {
        // Blank tokens are never stored, so a login without a usable token leaves the list
        // unchanged.
        if (token.isBlank()) return
        val account = SavedCloudAccount(
            userId = user.id,
            email = user.email,
            displayName = user.displayName.ifBlank { user.email },
            token = token,
        )
        // The account goes first and any older entry with the same id is removed, then everything
        // past eight is cut. Example: with eight saved accounts, a new user pushes the oldest off,
        // while logging in again with a saved one just moves it to the front.
        val updated = (listOf(account) + _savedAccounts.value.filterNot { it.userId == user.id })
            .take(MAX_SAVED_ACCOUNTS)
        _savedAccounts.value = updated
        persistSavedAccounts()
    }

    /**
     * Runs from the _savedAccounts initializer, so json must stay declared above that property to
     * be initialized in time; unreadable JSON yields an empty list.
     */
    private fun loadSavedAccounts(): List<SavedCloudAccount> {
        val raw = prefs?.savedCloudAccountsJson ?: return emptyList()
        return runCatching { json.decodeFromString(ListSerializer(SavedCloudAccount.serializer()), raw) }.getOrDefault(emptyList())
    }

    private fun persistSavedAccounts() {
        // runCatching swallows encoding or storage errors, so the in-memory list can differ from
        // prefs until the next successful write.
        prefs?.runCatching {
            savedCloudAccountsJson = json.encodeToString(ListSerializer(SavedCloudAccount.serializer()), _savedAccounts.value)
        }
    }

    private fun persist() {
        // Only a signed-in session is cached, stamped with the time of writing; errors are
        // swallowed as in persistSavedAccounts.
        val user = _user.value ?: return
        prefs?.runCatching {
            cloudSessionCache = json.encodeToString(
                PersistedSession.serializer(),
                PersistedSession(user, _subscription.value, Clock.System.now().toEpochMilliseconds()),
            )
        }
    }

    companion object {
        /** Rotte disponibili senza login o senza abbonamento valido. */
        const val LOCAL_FREE_ROUTERS = 0

        /** Quanti account tenere per il cambio rapido (i più recenti). */
        private const val MAX_SAVED_ACCOUNTS = 8
    }
}
