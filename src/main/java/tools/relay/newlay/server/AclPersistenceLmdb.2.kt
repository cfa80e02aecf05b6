package tools.relay.newlay.server

import tools.relay.newlay.policy.config.SpiderOwnerSpec

/** Pubkey conversion at the boundary: the config/policy spec keeps a [PubKey]. */
private fun SpiderOwnerSpec.toDto() = SpiderOwnerDto(
    pubkey = pubkey.hex,
    replicas = replicas,
    kinds = kinds,
    notifications = notifications,
    excludes = excludes,
    followSetDTags = followSetDTags,
)
