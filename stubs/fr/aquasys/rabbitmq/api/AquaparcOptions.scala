// Stand-in for the maker's RPC options; no caller sets any.
package fr.aquasys.rabbitmq.api

class AquaparcOptions
