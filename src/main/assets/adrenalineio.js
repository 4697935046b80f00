{
  "app_id": "security-example",
  "app_token": "example-app-token",
  "base_url": "http://127.0.0.1:8711/",
  "comms_url": "ws://127.0.0.1:8712/comms/websocket",
  "pub_key_qx": "rRYXDGzsqSjz3suhdLlQaCL5UjPrt6SMu2DRfnCvdYJE/Wwr6c7kY1u7e/X4NmG7",
  "pub_key_qy": "ixT4lurVRoart8a/8b31FWqc6WEBD/omLv8113R88cUtslxlhgqlwntuNkgUJUoZ"
}
