package be.evmeno.ui.recherches

// Default content type for the saved-search list items: every item has none.
val recherchesItemsContentType: (Any?) -> Any? = { null }
