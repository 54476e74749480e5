package com.galrano.forwarder.ui.screens.messages

// ─── Model ───────────────────────────────────────────────────────────

enum class SortOrder { NEWEST, OLDEST }
