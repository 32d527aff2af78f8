export function Callout({ children }) {
  return (
    <div className="callout" style={{ borderLeft: '3px solid #888', padding: '8px 12px' }}>
      {children}
    </div>
  )
}
