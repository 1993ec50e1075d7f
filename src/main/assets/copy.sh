# Copies what the bundle's programs look up (users, name service, DNS) into /system/etc
for f in nsswitch.conf passwd resolv.conf; do
  cp /data/opt/$f /system/etc/$f
done
